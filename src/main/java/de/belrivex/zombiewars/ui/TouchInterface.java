/*
 * Declares a single initialize hook that receives the Android Activity.
 */
package de.belrivex.zombiewars.ui;

import android.app.Activity;

public interface TouchInterface {
	public void initialize(Activity game);
}
