/*
 * Loads optional instrument banks listed in a bundled catalog and turns a requested note into a
 * PCM voice built from the best-matching sample. load parses the catalog once into a map from
 * program number to a bank of pitched root samples and named role samples. note picks a sample,
 * decodes it once, caches it as 16-bit data and wraps it in a LocalSamplePcm with a pitch rate.
 * The static caches are shared by all callers, and load and note synchronize on the class.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.InputStream;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalBandSamples {
	private static final String PATH = "local-band/";
	private static final String[] DRUM_ROLES = { "Kick", "Snare", "HiHat", "Tom", "Crash", "Tom2", "Ride" };
	/**
	 * Decoded samples keyed by asset path, shared as read-only buffers.
	 */
	private static final Map<String, ShortBuffer> pcm = new HashMap<>();
	/**
	 * Asset paths that failed to open, decode or validate; they are never retried.
	 */
	private static final Set<String> damaged = new HashSet<>();
	/**
	 * Stays null until load finishes; it is volatile so that available can read it without the
	 * lock.
	 */
	private static volatile Map<Integer, Bank> installed;

	private LocalBandSamples() {
	}

	static synchronized void load(Context context) {
		if (installed != null)
			return;
		Map<Integer, Bank> found = new HashMap<>();
		try (InputStream input = context.getAssets().open(PATH + "catalog.json")) {
			JSONArray instruments = new JSONArray(
					new String(ScoreStudioActivity.bounded(input, 256 * 1024), StandardCharsets.UTF_8));
			for (int i = 0; i < instruments.length(); i++) {
				JSONObject item = instruments.getJSONObject(i);
				int program = LocalInstrumentCatalog.bank(item.getString("id"));
				// Only optional programs are stored as banks.
				if (!LocalInstrumentCatalog.optional(program))
					continue;
				List<Entry> roots = new ArrayList<>();
				Map<String, Entry> roles = new HashMap<>();
				JSONArray files = item.getJSONArray("files");
				for (int j = 0; j < files.length(); j++) {
					JSONObject file = files.getJSONObject(j);
					// Only sustained instruments carry a loop start; all others get -1. A missing
					// root reads as 0 through optInt.
					int loop = item.getString("kind").equals("sustained") ? file.getInt("loopStart") : -1;
					Entry entry = new Entry(file.getString("file"), file.optInt("root"), loop, file.getInt("frames"));
					if (file.has("role"))
						roles.put(file.getString("role"), entry);
					else
						roots.add(entry);
				}
				// Instruments with no files get no bank, so note returns null for them.
				if (!roots.isEmpty() || !roles.isEmpty())
					found.put(program, new Bank(roots, roles));
			}
		} catch (Exception ignored) {
			// An unreadable or invalid catalog leaves every optional bank unavailable.
			found.clear();
		}
		// Set even when it is empty after a failure, so load never retries.
		installed = found;
	}

	/**
	 * Non-optional programs are always available. Optional ones need either a loaded bank or an
	 * engine together with an installed ScoreEnginePack. Before load has run, only the engine
	 * route can make an optional program available.
	 */
	static boolean available(Context context, String id) {
		int program = LocalInstrumentCatalog.bank(id);
		Map<Integer, Bank> loaded = installed;
		return program >= 0 && (!LocalInstrumentCatalog.optional(program)
				|| loaded != null && loaded.containsKey(program)
				|| LocalInstrumentCatalog.engine(program) != null
						&& ScoreEnginePack.get(context).installed() != null);
	}

	static synchronized JamPrepared.Pcm note(Context context, int program, int note, long frame) {
		if (!LocalInstrumentCatalog.optional(program) || !LocalInstrumentCatalog.inBandRange(program, note))
			return null;
		load(context);
		Bank bank = installed.get(program);
		if (bank == null)
			return null;
		Entry split = null;
		// Bank 41 maps notes to named percussion roles.
		if (program == 41)
			split = bank.roles.get(percussion(note));
		else if (LocalInstrumentCatalog.drums(program))
			split = note >= 0 && note < DRUM_ROLES.length ? bank.roles.get(DRUM_ROLES[note]) : null;
		else
			for (Entry entry : bank.roots)
				if (split == null || Math.abs(entry.root - note) < Math.abs(split.root - note))
					split = entry;
		if (split == null)
			return null;
		String asset = PATH + LocalInstrumentCatalog.id(program) + "/" + split.file;
		if (damaged.contains(asset))
			return null;
		ShortBuffer samples = pcm.get(asset);
		if (samples == null)
			try (InputStream input = context.getAssets().open(asset)) {
				float[] values = SampleLoader.decode(ScoreStudioActivity.bounded(input, 4 * 1024 * 1024));
				// The decoded length must equal the catalog frame count and the loop start must
				// lie inside it; otherwise the asset is marked damaged.
				if (values.length != split.frames || split.loop >= values.length)
					throw new java.io.IOException("Invalid band PCM");
				short[] quantized = new short[values.length];
				for (int i = 0; i < values.length; i++)
					quantized[i] = (short) Math.round(values[i] * 32768f);
				samples = ShortBuffer.wrap(quantized).asReadOnlyBuffer();
				pcm.put(asset, samples);
			} catch (java.io.IOException ignored) {
				damaged.add(asset);
				return null;
			}
		// Banks with no root samples play at recorded pitch. Pitched banks shift in equal-tempered
		// semitones; for example, root 60 and note 67 give 2^(7/12), about 1.498.
		double rate = bank.roots.isEmpty() ? 1 : Math.pow(2, (note - split.root) / 12.0);
		return new LocalSamplePcm(samples, rate, frame, split.loop, 0, 8820);
	}

	/**
	 * Any note not listed falls back to the Triangle role.
	 */
	private static String percussion(int note) {
		return switch (note) {
		case 54 -> "Tambourine";
		case 75 -> "Claves";
		case 56 -> "Cowbell";
		case 70 -> "Shaker";
		case 63 -> "CongaHigh";
		case 64 -> "CongaLow";
		case 60 -> "Cajon";
		default -> "Triangle";
		};
	}

	/**
	 * One catalog file: its asset name, root note, loop start (-1 when absent) and expected frame
	 * count.
	 */
	private record Entry(String file, int root, int loop, int frames) {
	}

	private record Bank(List<Entry> roots, Map<String, Entry> roles) {
	}
}
