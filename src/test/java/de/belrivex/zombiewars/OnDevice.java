/*
 * Shared base for the on-device tests. Before any test class runs it starts the game server
 * through Device.server(). It also gives subclasses helpers that drive a Device through the intro,
 * the register dialog and hero creation: menu calls Device.start and then toMenu, and withHero
 * builds on menu and register. tap finds its target by reading the Device.show() dump line by
 * line. Names come from name, which mixes the clock with a shared counter so that players and
 * heroes made by different tests don't collide on the server.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.device.Device;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that run the game on the device stand-in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
	/**
	 * Counter shared by every test in the JVM and appended to each name, so two calls within the
	 * same clock value still give different names.
	 */
	private static int names;

	@BeforeClass
	public static void server() throws Exception {
		Device.server();
	}

	/** A name no test has used: letters and digits, ten of them. */
	protected static String name(String prefix) {
		// The nanosecond clock modulo 100000000 is written in base 36, which takes at most six
		// characters because 36^6 is above 10^8; the counter follows it. For example, prefix "p"
		// with counter 0 gives "p", then up to six base-36 digits, then "0".
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36) + (names++);
	}

	/** Starts the game and skips the intro: the menu, with the register dialog on a new install. */
	protected static Device menu() throws Exception {
		return toMenu(Device.start());
	}

	/** Skips the intro of a started game: the menu. */
	protected static Device toMenu(Device device) throws Exception {
		// Waits out the first intro page, then taps the skip button; the assertion fails if tap
		// reports that nothing was hit there.
		device.waitSeconds(6);
		assertTrue(device.tap(864, 1536));
		device.waitSeconds(3);
		return device;
	}

	protected static void register(Device device, String name, String password) throws Exception {
		device.type("namefield", name);
		device.type("passfield", password);
		assertTrue(device.press("Register"));
		device.waitSeconds(1);
	}

	/** Taps the first tappable thing whose line holds this text, else the first such text, and waits a second. */
	protected static void tap(Device device, String what) throws Exception {
		String shown = device.show();
		// The first copy of the dump has its text lines blanked, so tappable lines are matched
		// first. The whole dump is appended after it, so a plain text line can still match when
		// nothing tappable does.
		for (String line : (shown.replaceAll("(?m)^  text .*$", "") + shown).split("\n")) {
			if (line.contains(what) && line.contains(" at ")) {
				// The coordinates are the two numbers after the last " at ": "tap image at 460
				// 860" gives 460 and 860.
				String[] at = line.substring(line.lastIndexOf(" at ") + 4).split(" ");
				assertTrue("a dialog covers the game\n" + device.show(), device.tap(Float.parseFloat(at[0]), Float.parseFloat(at[1])));
				device.waitSeconds(1);
				return;
			}
		}
		// Reached only when no line both contains the text and carries a position.
		throw new AssertionError(what + " is not shown:\n" + device.show());
	}

	/** Registers a new player, then creates a hero through the portrait's dialog, and closes the welcome. */
	protected static Device withHero() throws Exception {
		Device device = menu();
		register(device, name("p"), "secret1");
		assertTrue(device.tap(180, 380));
		assertTrue(device.show(), device.press("Create hero"));
		device.type("namefield", name("h"));
		assertTrue(device.press("Create"));
		device.waitSeconds(3);
		assertTrue(device.show(), device.press("OK"));
		return device;
	}
}
