/*
 * Plays one internal music file at a time through libGDX and keeps a volume that doubles as an
 * on/off switch. Each play stops and disposes the previous track, loads the file named by
 * InternalMusic, and applies the stored volume and looping. It routes completion to this object,
 * which forwards it to the optional listener field. The overloads then adjust looping or the
 * completion listener on the new track.
 */
package de.belrivex.zombiewars.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;

public class MusicManager implements Disposable, Music.OnCompletionListener {
	private Music musicBeingPlayed;
	private float volume = 1f;
	private boolean enabled = true;
	private InternalMusic currentMusic;
	protected Music.OnCompletionListener listener;

	public void play(InternalMusic music) {
		// While disabled, nothing is loaded and currentMusic keeps its old value.
		if (!enabled)
			return;
		stop();
		this.currentMusic = music;
		FileHandle fileHandle = Gdx.files.internal(music.getFilename());
		musicBeingPlayed = Gdx.audio.newMusic(fileHandle);
		musicBeingPlayed.setVolume(volume);
		musicBeingPlayed.setLooping(true);
		musicBeingPlayed.play();
		musicBeingPlayed.setOnCompletionListener(this);
	}

	public void play(InternalMusic music, boolean looping) {
		this.play(music);
		if (musicBeingPlayed != null)
			musicBeingPlayed.setLooping(looping);
	}

	public InternalMusic getCurrentMusic() {
		return currentMusic;
	}

	public void play(InternalMusic music, Music.OnCompletionListener listener) {
		this.play(music);
		// This replaces the manager as the track's listener, so the listener field is not called
		// for this track.
		if (musicBeingPlayed != null)
			musicBeingPlayed.setOnCompletionListener(listener);
	}

	public void stop() {
		if (musicBeingPlayed != null) {
			musicBeingPlayed.stop();
			musicBeingPlayed.dispose();
			// Nulling the field turns later pause, resume and stop calls into no-ops.
			musicBeingPlayed = null;
		}
	}

	public void pause() {
		if (musicBeingPlayed != null) {
			musicBeingPlayed.pause();
		}
	}

	public void resume() {
		if (musicBeingPlayed != null) {
			musicBeingPlayed.play();
		}
	}

	@Override
	public void dispose() {
		this.stop();
	}

	public void setVolume(float volume) {
		// Out-of-range values throw before any state changes.
		if ((volume < 0.0f) || (volume > 1.0f)) {
			throw new IllegalArgumentException("The volume must be inside the range: [0,1]");
		}
		this.volume = volume;
		if (musicBeingPlayed != null) {
			musicBeingPlayed.setVolume(volume);
		}
		// Volume 0 disables play and pauses the current track; any positive value, for example
		// 0.3, re-enables play and resumes the track.
		enabled = this.volume > 0;
		if (!enabled && musicBeingPlayed != null) {
			pause();
		} else if (enabled && musicBeingPlayed != null) {
			resume();
		}
	}

	public float getVolume() {
		return volume;
	}

	@Override
	public void onCompletion(Music music) {
		if (listener != null) {
			listener.onCompletion(music);
		}
	}

	public Music.OnCompletionListener getListener() {
		return listener;
	}

	public void setListener(Music.OnCompletionListener listener) {
		this.listener = listener;
	}
}
