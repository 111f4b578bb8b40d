/*
 * Part of the device stand-in: the phone's session under Robolectric. It starts the game, shows
 * the screen, then runs one command a line from standard input until quit or the end of input.
 */
package de.belrivex.zombiewars.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSession {

	@Test
	public void run() throws Exception {
		Device device = Device.start();
		System.out.print(device.show());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && device.command(line)) {
			System.out.flush();
		}
	}
}
