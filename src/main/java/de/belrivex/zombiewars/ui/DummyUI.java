/*
 * Implements TouchInterface with an initialize that does nothing.
 */
package de.belrivex.zombiewars.ui;

import android.app.Activity;

public class DummyUI implements TouchInterface {
	public DummyUI() {
	}

	@Override
	public void initialize(Activity game) {
	}
}
