/*
 * Starts the app from scratch on a Device and follows the splash and intro to the menu, timing
 * each step with waitSeconds. It also checks that card pictures are cached into the app's files.
 * Both intro tests tap the skip button at 864,1536: once on the first page, and once after 33
 * seconds on a later page.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.device.Device;

import java.io.File;

import org.junit.Test;

/** AndroidLauncher starts, the splash runs to its intro and on to the menu, and the register dialog shows. */
public class StartTest extends OnDevice {

	@Test
	public void splashRunsToTheMenuWhereTheRegisterDialogShows() throws Exception {
		Device device = Device.start();
		device.waitSeconds(6);
		String splash = device.show();
		assertTrue(splash, splash.contains("The dead have risen.") && splash.contains("tap data/btn_no.png at 864 1536"));
		device.tap(864, 1536);
		device.waitSeconds(3);
		String menu = device.show();
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertTrue(menu, menu.contains("field namefield") && menu.contains("button \"Register\""));
	}

	@Test
	public void theContentsCardPicturesAreCachedAtTheStart() throws Exception {
		Device device = menu();
		File picture = ZombieWarsApplication.getInstance().getFile("c4.png");
		// Up to 100 rounds of 50 ms with frames, because the picture is written in the background;
		// File.length is 0 while the file is missing.
		for (int i = 0; i < 100 && picture.length() == 0; i++) {
			Thread.sleep(50);
			device.frame();
		}
		assertTrue(picture.length() > 0);
	}

	@Test
	public void theIntroCanBeSkippedOnALaterPage() throws Exception {
		Device device = Device.start();
		device.waitSeconds(33);
		String page = device.show();
		assertTrue(page, page.contains("tap data/btn_no.png at 864 1536") && !page.contains("The dead have risen."));
		device.tap(864, 1536);
		device.waitSeconds(3);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
	}
}
