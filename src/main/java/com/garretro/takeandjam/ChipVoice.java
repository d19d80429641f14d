/*
 * Loops a PCM buffer at a fractional step with linear interpolation, under a linear attack and
 * release envelope; a releaseAt of Long.MAX_VALUE holds the note until release() is called.
 */
package com.garretro.takeandjam;

import java.nio.ShortBuffer;

final class ChipVoice {
	// Envelope lengths in frames at 44.1 kHz.
	private static final int ATTACK = 132, RELEASE = 2205;
	private final ShortBuffer pcm;
	private final double step;
	private final float gain;
	private long releaseAt;
	private long age;
	private double cursor;

	ChipVoice(ShortBuffer pcm, double step, float gain, long releaseAt) {
		this.pcm = pcm;
		this.step = step;
		this.gain = gain;
		this.releaseAt = releaseAt;
	}

	void release() {
		// min keeps an earlier scheduled release.
		releaseAt = Math.min(releaseAt, age);
	}

	float next() {
		if (ended()) return 0;
		int index = (int) cursor;
		float a = pcm.get(index) / 32768f;
		// The neighbour index wraps so interpolation loops across the buffer end.
		float b = pcm.get((index + 1) % pcm.limit()) / 32768f;
		// Ramps in over ATTACK frames; at age 66 the envelope is 0.5.
		double envelope = Math.min(1, Math.min(age, releaseAt) / (double) ATTACK);
		if (age >= releaseAt) {
			envelope *= Math.max(0, 1 - (age - releaseAt) / (double) RELEASE);
		}
		float sample = (float) ((a + (b - a) * (cursor - index)) * gain * envelope);
		cursor += step;
		cursor %= pcm.limit();
		age++;
		return sample;
	}

	boolean ended() {
		// The Long.MAX_VALUE check comes first, so releaseAt + RELEASE cannot overflow.
		return releaseAt != Long.MAX_VALUE && age >= releaseAt + RELEASE;
	}

	long length() {
		return releaseAt == Long.MAX_VALUE ? Long.MAX_VALUE : releaseAt + RELEASE;
	}
}
