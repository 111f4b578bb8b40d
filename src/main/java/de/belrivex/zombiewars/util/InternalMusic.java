/*
 * An immutable holder of a music asset path; constructing it opens no file or audio object.
 */
package de.belrivex.zombiewars.util;

/**
 * A music track named by its internal asset path. Holds no libGDX object, so it can be made
 * before libGDX is up; MusicManager opens the file when it plays.
 */
public class InternalMusic {
	private final String filename;

	public InternalMusic(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
}
