/*
 * No-op TouchInterface: initialize ignores the activity, so no touch controls are added.
 */
package de.belrivex.zombiewars.android.ui;

import android.app.Activity;

public class DummyUI implements TouchInterface {

	public DummyUI() {
	}
	
	@Override
	public void initialize(Activity activity) {
        // Do nothing
    }

}
