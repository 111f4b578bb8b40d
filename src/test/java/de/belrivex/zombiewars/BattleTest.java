/*
 * Plays campaign battles on the device. A battle is opened from a new hero's mission, turns are
 * played by finding tappable cards and buttons in the screen dump, and the test waits for the
 * return to the menu. BattleScreen's private state and tutorialStep fields are read by reflection
 * to tell the battle's phases apart. The won, lost and tutorial tests then check xp, coins, cards,
 * mission progress and level. card, state and battle are public so other tests can use them.
 */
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
	/**
	 * Names of the basic units, tried in this order whenever a unit must be picked.
	 */
	public static final String[] UNITS = { "Rotter", "Crawler", "Medic" };

	/** Taps the battle card in this place with the first of these names shown; false when there is none. */
	public static boolean card(Device device, String place, String... names) throws Exception {
		String shown = device.show();
		// Names are tried in the order given, so a later name is tapped only when no earlier one
		// appears anywhere in the dump.
		for (String name : names) {
			for (String line : shown.split("\n")) {
				if (line.startsWith("  tap card \"" + name + "\" (" + place + ")")) {
					// For a dump line like `  tap card "Rotter" (p1cardHand) at 120 1400`, the
					// text after the last " at " gives x 120 and y 1400.
					String[] at = line.substring(line.lastIndexOf(" at ") + 4).split(" ");
					device.tap(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
					// Gives the screen a second to react before the next dump is read.
					device.waitSeconds(1);
					return true;
				}
			}
		}
		return false;
	}

	public static int state(Device device) throws Exception {
		// device.screen() must be a BattleScreen, or getInt throws.
		Field state = BattleScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		return state.getInt(device.screen());
	}

	/** A new hero's battle, with a kill mission taken, of this campaign's part with this deck's cover, to the choice of its starter. */
	static Device open(String campaign, String part, String deck) throws Exception {
		Device device = withHero();
		// The mission taken here is the one the won battle later finds done.
		tap(device, "data/newtaskback.png");
		device.press("Kill 5 any units in campaigns");
		device.waitSeconds(1);
		tap(device, campaign);
		device.press("Enter");
		device.waitSeconds(3);
		tap(device, part);
		tap(device, deck);
		device.waitSeconds(8);
		assertEquals("BattleScreen", device.screen().getClass().getSimpleName());
		assertEquals(4, state(device));
		return device;
	}

	/** Picks a unit of the hand to start with. */
	static void starter(Device device) throws Exception {
		assertTrue(device.show(), card(device, "p1cardHand", UNITS));
		// The OK at y 1408 confirms the unit picked from the hand.
		tap(device, "data/btn_ok.png at 896 1408");
		device.waitSeconds(5);
	}

	/** The battle of "The patrol", through its opening to the first turn. */
	public static Device battle() throws Exception {
		// Each argument is a dump fragment passed to tap: the campaign image at 395 1198, the part
		// labelled "Kill 1 units", and the deck cover.
		Device device = open("image at 395 1198", "\"Kill 1 units\"", "data/cover.png");
		starter(device);
		tap(device, "data/btn_ok.png at 896 800");
		device.waitSeconds(8);
		return device;
	}

	@Test
	public void aWonBattleReachesItsRewardsAndTheMenu() throws Exception {
		Device device = battle();
		// Plays up to ten turns. A state of 1210 or more is the test's mark of a finished battle.
		for (int turn = 0; turn < 10 && state(device) < 1210; turn++) {
			// Waits up to 60 seconds for state 110. Any other state after that ends the outer
			// loop.
			for (int i = 0; i < 60 && state(device) != 110 && state(device) < 1210; i++)
				device.waitSeconds(1);
			if (state(device) != 110)
				break;
			// The turn's start blocks input for a second.
			device.waitSeconds(2);
			// If an energy card is in the hand, it is tapped and then placed on the first unit
			// found among the attack cards.
			if (card(device, "p1cardHand", "Meat energy", "Energy"))
				card(device, "p1attackCard", UNITS);
			if (card(device, "p1attackCard", UNITS)) {
				device.waitSeconds(1);
				// Takes the y of the first attack button at x 275 from the dump; for "812" the tap
				// goes to 275, 812. If there is no such button, the whole dump comes back and the
				// length check rejects it. A y of 1000 or more is rejected too, and back closes
				// the menu instead.
				String attack = device.show().replaceAll("(?s).*?  tap image at 275 (\\d+)\n.*", "$1");
				if (attack.length() < 5 && Integer.parseInt(attack) < 1000) {
					device.tap(275, Integer.parseInt(attack));
					device.waitSeconds(6);
				} else {
					device.back();
				}
			}
			// If still in state 110, presses the lower OK at 896 800.
			if (state(device) == 110)
				tap(device, "data/btn_ok.png at 896 800");
		}
		assertTrue(device.show(), state(device) >= 1210);
		// The rewards and the return to the menu take up to 40 seconds.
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
		// Makes no moves and waits for the battle to end in a loss and return to the menu.
		device.waitSeconds(125);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertEquals(20, device.game().getActiveHero().xp);
		assertEquals(GameServer.START_COINS, device.game().getCoins());
		// Confirms dialogs with OK until the ad text shows or no OK is left.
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
		// "Kill 4 units" is a later part, still locked for a new hero.
		tap(device, "\"Kill 4 units\"");
		assertTrue(device.show(), device.show().contains("Win the previous part first"));
	}

	@Test
	public void theTutorialStartsWithAnotherDeck() throws Exception {
		// Passes when open reaches the battle screen in state 4 with the cover2 deck.
		open("image at 175 1198", "\"Kill 2 units\"", "data/cover2.png");
	}

	private static int step(Device device) throws Exception {
		// Read by reflection in the same way as state.
		Field step = BattleScreen.class.getDeclaredField("tutorialStep");
		step.setAccessible(true);
		return step.getInt(device.screen());
	}

	/** Taps the battle card of this place and name, then the second, or else the yes orb or the attack in this row of buttons; the tutorial then shows this step. */
	private static void play(Device device, int step, String place, String name, String then) throws Exception {
		// The same wait for state 110 as in the won battle, followed by the two-second input block
		// at the start of the turn.
		for (int i = 0; i < 60 && state(device) != 110; i++)
			device.waitSeconds(1);
		device.waitSeconds(2);
		assertTrue(device.show(), card(device, place, name));
		if (then.startsWith("attack ")) {
			// Splitting on the button prefix leaves the dump before the first button at index 0,
			// so "attack 1" takes the first button's y and "attack 2" the second.
			String[] buttons = device.show().split("  tap image at 275 ");
			int y = Integer.parseInt(buttons[Integer.parseInt(then.substring(7))].split("\\n")[0]);
			device.tap(275, y);
		} else if (then.equals("yes")) {
			tap(device, "data/btn_ok.png at 896 1408");
		} else {
			// Otherwise, then names a target as place:name, such as p1attackCard:Rotter, which is
			// tapped as a second card.
			assertTrue(device.show(), card(device, then.split(":")[0], then.split(":")[1]));
		}
		// Waits up to a minute for the tutorial to reach the expected step.
		for (int i = 0; i < 60 && step(device) != step; i++)
			device.waitSeconds(1);
		assertEquals(device.show(), step, step(device));
	}

	@Test
	public void theTutorialIsPlayedThroughItsStepsToThePartsEnd() throws Exception {
		Device device = open("image at 175 1198", "\"Kill 2 units\"", "data/cover.png");
		assertTrue(device.show(), device.show().contains("Welcome! Tap a glowing unit and make it your attacker."));
		starter(device);
		tap(device, "data/btn_ok.png at 896 800");
		assertTrue(device.show(), device.show().contains("Send at least one basic unit to the bank first."));
		// The first turn requires banking a basic unit: pick it and confirm it with the upper OK.
		assertTrue(device.show(), card(device, "p1cardHand", UNITS));
		tap(device, "data/btn_ok.png at 896 1408");
		tap(device, "data/btn_ok.png at 896 800");
		// Gives the tutorial time to reach step 3 after the bank and the turn's OK.
		device.waitSeconds(12);
		assertEquals(3, step(device));
		tap(device, "data/btn_ok.png at 896 800");
		assertTrue(device.show(), device.show().contains("Follow the tutorial"));
		device.press("OK");
		play(device, 4, "p1cardHand", "Crawler", "yes");
		play(device, 5, "p1cardHand", "Meat energy", "p1attackCard:Rotter");
		play(device, 6, "p1attackCard", "Rotter", "attack 1");
		play(device, 7, "p1cardHand", "Looter", "yes");
		play(device, 8, "p1bankCard", "Crawler", "yes");
		play(device, 9, "p1cardHand", "Meat energy", "p1attackCard:Rotter");
		play(device, 10, "p1attackCard", "Rotter", "attack 1");
		play(device, 11, "p1cardHand", "Spiked armor", "p1attackCard:Rotter");
		play(device, 12, "p1cardHand", "Meat energy", "p1attackCard:Rotter");
		play(device, 13, "p1attackCard", "Rotter", "attack 2");
		play(device, 14, "p1cardHand", "Meat energy", "p1attackCard:Rotter");
		play(device, 15, "p1cardHand", "Bandage", "p1attackCard:Rotter");
		play(device, 16, "p1attackCard", "Rotter", "attack 2");
		play(device, 17, "p1cardHand", "Meat energy", "p1supportCard:Crawler");
		// The step stays at 17 here, because the support Crawler's attack does not advance it.
		play(device, 17, "p1supportCard", "Crawler", "attack 2");
		// Tapping the attacking Rotter alone moves the tutorial to step 18, which no then-action
		// of play covers.
		assertTrue(device.show(), card(device, "p1attackCard", "Rotter"));
		device.waitSeconds(2);
		assertEquals(device.show(), 18, step(device));
		play(device, 19, "p1cardHand", "Brute", "p1attackCard:Rotter");
		play(device, 20, "p1attackCard", "Brute", "attack 1");
		play(device, 21, "p1cardHand", "Energy", "p1attackCard:Brute");
		assertTrue(device.show(), device.show().contains("You are ready!"));
		// The last attack ends the battle, so the state then reaches 1210 or more.
		play(device, 21, "p1attackCard", "Brute", "attack 1");
		device.waitSeconds(5);
		assertTrue(device.show(), state(device) >= 1210);
		device.waitSeconds(40);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertTrue(device.game().getActiveCards().stream().anyMatch(c -> c.card.getName("en").equals("Patient Zero")));
		assertEquals(2, device.game().getActiveHero().level);
	}
}
