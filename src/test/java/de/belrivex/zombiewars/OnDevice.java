package de.belrivex.zombiewars;

import de.belrivex.zombiewars.device.Device;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that run the game on the device stand-in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {

	@BeforeClass
	public static void server() throws Exception {
		Device.server();
	}
}
