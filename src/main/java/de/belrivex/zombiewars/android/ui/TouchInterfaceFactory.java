/*
 * Supplies the TouchInterface; each call returns a fresh no-op DummyUI.
 */
package de.belrivex.zombiewars.android.ui;

public class TouchInterfaceFactory {

	public static TouchInterface createInterface() {
		return new DummyUI();
	}
	
}
