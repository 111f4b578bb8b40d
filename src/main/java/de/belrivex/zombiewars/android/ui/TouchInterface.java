/*
 * Contract for a touch control layer that is set up against a hosting Activity.
 */
package de.belrivex.zombiewars.android.ui;

import android.app.Activity;

public interface TouchInterface {

	/**
	 * Initializes the interface.
	 */
	void initialize(Activity activity);

}
