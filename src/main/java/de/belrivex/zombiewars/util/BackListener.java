/*
 * Declares onBackPressed, which returns a boolean result to its caller.
 */
package de.belrivex.zombiewars.util;

public interface BackListener {
	public boolean onBackPressed();
}
