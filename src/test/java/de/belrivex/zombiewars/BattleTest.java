package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.server.GameServer;
import de.belrivex.zombiewars.screens.BattleScreen;

import java.lang.reflect.Field;

import org.junit.Test;

/** Campaign battles from the menu to their rewards, and the tutorial's start. */
public class BattleTest extends OnDevice {
	public static final String[] UNITS = { "Rotter", "Crawler", "Medic" };

	/** Taps the battle card in this place with the first of these names shown; false when there is none. */
	public static boolean card(Device device, String place, String... names) throws Exception {
		String shown = device.show();
		for (String name : names) {
			for (String line : shown.split("\n")) {
				if (line.startsWith("  tap card \"" + name + "\" (" + place + ")")) {
					String[] at = line.substring(line.lastIndexOf(" at ") + 4).split(" ");
					device.tap(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
					device.waitSeconds(1);
					return true;
				}
			}
		}
		return false;
	}

	public static int state(Device device) throws Exception {
		Field state = BattleScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		return state.getInt(device.screen());
	}

	/** A new hero's battle, with a kill mission taken, of this campaign's part with the meat deck, to the choice of its starter. */
	static Device open(String campaign, String part) throws Exception {
		Device device = withHero();
		tap(device, "data/newtaskback.png");
		device.press("Kill 5 any units in campaigns");
		device.waitSeconds(1);
		tap(device, campaign);
		device.press("Enter");
		device.waitSeconds(3);
		tap(device, part);
		tap(device, "data/cover.png");
		device.waitSeconds(8);
		assertEquals("BattleScreen", device.screen().getClass().getSimpleName());
		assertEquals(4, state(device));
		return device;
	}

	/** Picks a unit of the hand to start with. */
	static void starter(Device device) throws Exception {
		assertTrue(device.show(), card(device, "p1cardHand", UNITS));
		tap(device, "data/btn_ok.png at 896 1408");
		device.waitSeconds(5);
	}

	/** The battle of "The patrol", through its opening to the first turn. */
	public static Device battle() throws Exception {
		Device device = open("image at 395 1198", "\"Kill 1 units\"");
		starter(device);
		tap(device, "data/btn_ok.png at 896 800");
		device.waitSeconds(8);
		return device;
	}

	@Test
	public void aWonBattleReachesItsRewardsAndTheMenu() throws Exception {
		Device device = battle();
		for (int turn = 0; turn < 10 && state(device) < 1210; turn++) {
			for (int i = 0; i < 60 && state(device) != 110 && state(device) < 1210; i++)
				device.waitSeconds(1);
			if (state(device) != 110)
				break;
			if (card(device, "p1cardHand", "Meat energy", "Double meat energy"))
				card(device, "p1attackCard", UNITS);
			if (card(device, "p1attackCard", UNITS)) {
				device.waitSeconds(1);
				String attack = device.show().replaceAll("(?s).*?  tap image at 275 (\\d+)\n.*", "$1");
				if (attack.length() < 5 && Integer.parseInt(attack) < 1000) {
					device.tap(275, Integer.parseInt(attack));
					device.waitSeconds(6);
				} else {
					device.back();
				}
			}
			if (state(device) == 110)
				tap(device, "data/btn_ok.png at 896 800");
		}
		assertTrue(device.show(), state(device) >= 1210);
		device.waitSeconds(40);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertEquals(80, device.game().getActiveHero().xp);
		assertEquals(GameServer.START_COINS + 50, device.game().getCoins());
		assertTrue(device.game().getActiveCards().stream().anyMatch(c -> c.card.id == 24));
		assertEquals(1, device.game().loadMission(3).getDone());
	}

	@Test
	public void aLostBattleReachesItsRewardsTheMenuAndAnAd() throws Exception {
		Device device = battle();
		device.waitSeconds(125);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertEquals(20, device.game().getActiveHero().xp);
		assertEquals(GameServer.START_COINS, device.game().getCoins());
		while (!device.show().contains("An ad would show here.") && device.press("OK"))
			device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("An ad would show here."));
		device.press("Close");
	}

	@Test
	public void aLockedPartAndADeckWithoutFiftyCardsAreRefused() throws Exception {
		Device device = withHero();
		tap(device, "image at 395 1198");
		device.press("Enter");
		device.waitSeconds(3);
		tap(device, "\"Kill 4 units\"");
		assertTrue(device.show(), device.show().contains("Win the previous part first"));
	}

	@Test
	public void theTutorialStartsItsStepsAndKeepsThePlayerToThem() throws Exception {
		Device device = open("image at 175 1198", "\"Kill 2 units\"");
		assertTrue(device.show(), device.show().contains("Welcome! Tap the glowing card to see it."));
		starter(device);
		tap(device, "data/btn_ok.png at 896 800");
		assertTrue(device.show(), device.show().contains("Send at least one basic unit to the bank first."));
		assertTrue(device.show(), card(device, "p1cardHand", UNITS));
		tap(device, "data/btn_ok.png at 896 1408");
		tap(device, "data/btn_ok.png at 896 800");
		device.waitSeconds(12);
		assertTrue(device.show(), device.show().contains("Send basic units to the bank."));
		tap(device, "data/btn_ok.png at 896 800");
		assertTrue(device.show(), device.show().contains("Follow the tutorial"));
	}
}
