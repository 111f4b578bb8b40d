/*
 * Holds one volume in [0,1], starting at full, and plays sounds at that volume. Null sounds are
 * ignored.
 */
package de.belrivex.zombiewars.util;

import com.badlogic.gdx.audio.Sound;

/**
 * Plays short sounds at one volume for all. Volume 0 silences them.
 */
public class SoundManager {
	private float volume = 1f;

	public void play(Sound sound) {
		if (sound != null && volume > 0)
			sound.play(volume);
	}

	public void setVolume(float volume) {
		// An out-of-range value throws and keeps the previous volume.
		if ((volume < 0.0f) || (volume > 1.0f)) {
			throw new IllegalArgumentException("The volume must be inside the range: [0,1]");
		}
		this.volume = volume;
	}

	public float getVolume() {
		return volume;
	}
}
