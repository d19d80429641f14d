/*
 * Maps chip instrument banks 11 to 15 to string ids and display titles and back, classifies bank
 * numbers as drum, sustained or tonal, and derives note ranges and note lengths in frames.
 */
package com.garretro.takeandjam;

final class ChipInstruments {
	static final int LEAD = 11, SQUARE = 12, PLUCK = 13, BASS = 14, DRUMS = 15, CUE = 16;
	static final int BANK_COUNT = 17;
	private static final String[] IDS = {
			"chipLead", "chipSquare", "chipPluck", "chipBass", "chipDrums"
	};
	private static final String[] TITLES = {
			"芯片主音", "芯片方波", "芯片拨弦", "芯片贝斯", "芯片鼓组"
	};

	static String id(int inst) {
		return inst >= 11 && inst <= 15 ? IDS[inst - 11] : "";
	}

	static String title(int inst) {
		return inst >= 11 && inst <= 15 ? TITLES[inst - 11] : "";
	}

	static int bank(String id) {
		// The plain "chiptune" id maps to the drum bank.
		if ("chiptune".equals(id)) return DRUMS;
		for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return 11 + i;
		return -1;
	}

	static int clamp(int inst, int midi) {
		if (!tonal(inst)) return midi;
		// Bass clamps to MIDI 24–72 and other tonal banks to 36–96; bass note 80 becomes 72.
		return Math.max(inst == BASS ? 24 : 36, Math.min(inst == BASS ? 72 : 96, midi));
	}

	static long frames(double beats, double bpm) {
		// Non-positive beats count as one beat; at 120 bpm one beat is 0.5 s, or 22050 frames, and
		// the result is never below 1.
		return Math.max(1, Math.round((beats > 0 ? beats : 1) * 60 / bpm * 44100));
	}

	static boolean drum(int inst) {
		return inst == 7 || inst == 9 || inst == DRUMS;
	}

	static boolean sustained(int inst) {
		return inst == LEAD || inst == SQUARE || inst == BASS;
	}

	static boolean tonal(int inst) {
		return inst >= 11 && inst <= 14;
	}
}
