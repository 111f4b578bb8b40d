/*
 * The start of the device stand-in: starts the game's server stand-in in this JVM (or takes the
 * URL of one already running: --server URL), points ZombieWarsApplication.ENDPOINT at it, and
 * runs the device (DeviceSession) under Robolectric, its commands read from standard input.
 */
package de.belrivex.zombiewars.device;

import de.belrivex.zombiewars.server.GameServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class DeviceMain {

	public static void main(String[] args) throws Exception {
		String endpoint = args.length > 1 && args[0].equals("--server") ? args[1] : null;
		if (endpoint == null) {
			endpoint = GameServer.start(0).endpoint();
			System.out.println("game server at " + endpoint);
		}
		System.setProperty("zombiewars.endpoint", endpoint);
		Result result = new JUnitCore().run(DeviceSession.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
