/*
 * Works the card screens on the device. It converts a hero's first unit to legendary and spends
 * its single upgrade point in the trainer, and checks that a conversion is refused when coins run
 * short. It also converts the standard deck so it can be edited, edits and saves it, and reaches
 * the add-deck tile. The last test calls setCards directly, without a device, to check the order a
 * hero's cards are sorted into.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.Hero;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.Test;

/** The cards panel, the deck screen and the trainer. */
public class CardsTest extends OnDevice {

	/** Converts the hero's first card (a unit) to a legendary one and opens it in the trainer. */
	private static Device trainer() throws Exception {
		Device device = withHero();
		tap(device, "data/btn_cards.png");
		tap(device, "image at 380 1120");
		assertTrue(device.show().contains("Convert to legendary"));
		tap(device, "data/btn_ok.png");
		device.waitSeconds(1);
		// Conversion changes the first card's cardType from 1 to 9; when the conversion is
		// refused, the type stays 1.
		assertEquals(9, device.game().getActiveCards().get(0).card.cardType);
		// Back closes the card's dialog so the same card can be tapped again for the train option.
		device.back();
		tap(device, "image at 380 1120");
		assertTrue(device.show().contains("Train card"));
		tap(device, "data/btn_ok.png");
		device.waitSeconds(2);
		assertEquals("TrainScreen", device.screen().getClass().getSimpleName());
		return device;
	}

	@Test
	public void aLegendaryCardTrainsItsHpOncePerPoint() throws Exception {
		Device device = trainer();
		assertEquals(90, device.game().getOpenedCard().hp);
		// One tap on the hp button uses the single upgrade point: 90 becomes 100.
		tap(device, "Image at 835 450");
		assertEquals(100, device.game().getOpenedCard().hp);
		assertTrue(device.show().contains("Upgrade points left: 0"));
		assertTrue(device.show().contains("No upgrade points left"));
	}

	@Test
	public void aLegendaryCardTrainsItsRetreatCost() throws Exception {
		Device device = trainer();
		assertEquals(2, device.game().getOpenedCard().withdraw);
		// Reduce cost uses the same single point to lower withdraw from 2 to 1.
		tap(device, "Reduce cost");
		assertEquals(1, device.game().getOpenedCard().withdraw);
		assertTrue(device.show().contains("Upgrade points left: 0"));
	}

	@Test
	public void aConversionWithoutTheCoinsIsRefused() throws Exception {
		Device device = withHero();
		// Two shop purchases for the active hero spend coins first, so the conversion can no
		// longer be afforded.
		for (long item : new long[] { 1, 2 })
			Device.gameServer.answer("shop.php", new JSONObject().put("sessionkey", ZombieWarsApplication.getInstance().sessionkey)
					.put("action", "buy").put("hero", device.game().getActiveHero().id).put("item", item));
		tap(device, "data/btn_cards.png");
		tap(device, "image at 380 1120");
		tap(device, "data/btn_ok.png");
		device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("You don't have enough coins"));
		assertEquals(1, device.game().getActiveCards().get(0).card.cardType);
	}

	@Test
	public void aSkillTrainsItsDamage() throws Exception {
		Device device = trainer();
		// The attack's button opens a choice, and for this skill only More damage is offered.
		tap(device, "Image at 835 950");
		String dialog = device.show();
		assertTrue(dialog, dialog.contains("More damage"));
		assertFalse(dialog, dialog.contains("Lower cost"));
		device.press("More damage");
		device.waitSeconds(1);
		// More damage raises the first attack's damage to 30.
		assertEquals(30, device.game().getOpenedCard().getAttacks().get(0).getAttackDmg());
		assertTrue(device.show().contains("Upgrade points left: 0"));
	}

	@Test
	public void aStandardDeckIsConvertedThenEditedRenamedAndSaved() throws Exception {
		Device device = withHero();
		tap(device, "data/btn_cards.png");
		tap(device, "data/cover.png");
		device.waitSeconds(2);
		assertTrue(device.show().contains("A standard deck can't be changed"));
		// The list of available cards covers the lower part of the convert button.
		assertTrue(device.tap(500, 930));
		// After leaving the deck screen, an OK dialog must be shown and closed before the cards
		// panel opens again.
		device.back();
		device.waitSeconds(3);
		assertTrue(device.press("OK"));
		tap(device, "data/btn_cards.png");
		tap(device, "data/cover.png");
		device.waitSeconds(2);
		// The converted deck no longer shows the standard-deck notice.
		assertFalse(device.show().contains("A standard deck can't be changed"));
		tap(device, "image at 380 600");
		assertTrue(device.show(), device.show().contains("Remove from deck"));
		// Removing one card leaves 49, and that count is saved unchanged.
		tap(device, "data/btn_ok.png at 896 1408");
		assertTrue(device.show(), device.show().contains("49 cards"));
		tap(device, "data/btn_settings.png");
		device.type("namefield", "Horde2");
		device.press("OK");
		device.waitSeconds(1);
		assertTrue(device.show().contains("text \"Horde2\""));
		// OK saves the deck and returns to the menu, and the saved deck is then found by its new
		// name.
		tap(device, "data/btn_ok.png");
		device.waitSeconds(2);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		Deck saved = device.game().getActiveDecks().stream().filter(d -> d.name.equals("Horde2")).findFirst().get();
		assertEquals(49, saved.cards.size());
	}

	@Test
	public void theAddDeckTileIsReachedByDraggingTheDecksAndOpensAnEmptyDeck() throws Exception {
		Device device = withHero();
		tap(device, "data/btn_cards.png");
		// Dragging left across the deck row scrolls it until the add tile shows.
		assertTrue(device.drag(800, 545, 100, 545));
		device.waitSeconds(2);
		assertTrue(device.show(), device.show().contains("Add deck"));
		tap(device, "data/newtaskback.png");
		device.waitSeconds(2);
		assertEquals("DeckScreen", device.screen().getClass().getSimpleName());
		assertTrue(device.show(), device.show().contains("0 cards"));
	}

	@Test
	public void rareCardsComeFirstAndKeepTheirOrder() {
		// The constructor is run so that ZombieWars.instance is set for setCards; no device is
		// needed.
		new ZombieWars(null);
		List<DeckCard> cards = new ArrayList<DeckCard>();
		for (int type : new int[] { 1, 9, 2, 9 }) {
			DeckCard card = new DeckCard();
			// Types 1, 9, 2 and 9 get ids 0 to 3 from the list's size, so the ids record the
			// original order.
			card.id = cards.size();
			card.card = new TcgeCard();
			card.card.cardType = type;
			cards.add(card);
		}
		ZombieWars.instance.setCards(new Hero(), cards);
		// setCards sorts the list in place. The two type-9 cards, ids 1 and 3, come first in their
		// old order, followed by ids 0 and 2.
		assertEquals(Arrays.asList(1L, 3L, 0L, 2L), cards.stream().map(c -> c.id).collect(Collectors.toList()));
	}
}
