/*
 * Checks battle rules on the BattleScreen of a campaign battle that BattleTest.battle() starts on
 * the player's first turn. Cards are loaded by id through the game's loadCard, wrapped as Card3D
 * and put into the screen's hand, bank, support or attack fields by hand. The private
 * calcDamageFrom is called by reflection. Each test then uses the screen's own actions and reads
 * the dump or the screen's fields.
 */
package de.belrivex.zombiewars.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.BattleTest;
import de.belrivex.zombiewars.OnDevice;
import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;

import java.lang.reflect.Method;

import org.junit.Test;

/** The battle's rules, on the player's first turn of a campaign battle. */
public class BattleRulesTest extends OnDevice {

	private static Card3D card(BattleScreen battle, long id) {
		// Both faces use the player's card back; only the loaded card data matters here.
		return new Card3D(new Card(battle.game.getCallback().loadCard(id), battle.p1Back, battle.p1Back), battle);
	}

	private static int damage(BattleScreen battle, Card3D attacker, Card3D target) throws Exception {
		Method calc = BattleScreen.class.getDeclaredMethod("calcDamageFrom", Card3D.class, CardAttack.class, Card3D.class);
		calc.setAccessible(true);
		// Always uses the attacker's first attack.
		return (Integer) calc.invoke(battle, attacker, attacker.tcgeCard.getAttacks().get(0), target);
	}

	@Test
	public void damageCountsAttachmentsEnforcementWeaknessAndResistance() throws Exception {
		BattleScreen battle = (BattleScreen) BattleTest.battle().screen();
		Card3D rotter = card(battle, 4);
		Card3D spook = card(battle, 60);
		// The plain hit does 20, and attaching card 74 to the attacker raises it to 40.
		assertEquals(20, damage(battle, rotter, spook));
		rotter.attached = battle.game.getCallback().loadCard(74);
		assertEquals(40, damage(battle, rotter, spook));
		spook.attached = battle.game.getCallback().loadCard(19);
		spook.enforced = 10;
		// With card 19 attached and an enforcement of 10, the target takes only 10 of that 40.
		assertEquals(10, damage(battle, rotter, spook));
		TcgeCard weak = new TcgeCard();
		weak.weakness = 1;
		weak.resistence = 1;
		spook.tcgeCard = weak;
		spook.enforced = 0;
		spook.attached = null;
		// On a bare target with weakness and resistance both set to 1, the hit does 30, and the
		// screen's flags record that both applied.
		assertEquals(30, damage(battle, rotter, spook));
		assertTrue(battle.hasWeakness && battle.hasResistence);
	}

	@Test
	public void energyGoesOnlyOncePerTurnAndBankAndSupportHaveTheirLimits() throws Exception {
		Device device = BattleTest.battle();
		BattleScreen battle = (BattleScreen) device.screen();
		// The state must be 110 before anything is changed.
		assertEquals(110, battle.state);
		Card3D energy = card(battle, 12);
		battle.p1cardHand.add(energy);
		// Energy is marked as already given this turn, so choosing a second energy card shows the
		// refusal.
		battle.energyApplied = true;
		battle.choseCard(energy);
		assertTrue(device.show(), device.show().contains("Only one energy per turn"));
		battle.hideCardView();
		Card3D unit = card(battle, 21);
		battle.p1cardHand.add(unit);
		// Four units already fill the bank, so a fifth from the hand is refused.
		for (int i = 0; i < 4; i++)
			battle.p1bankCard.add(card(battle, 4));
		battle.choseCard(unit);
		assertTrue(device.show(), device.show().contains("At most four units in the bank"));
		battle.hideCardView();
		// Two supporters are already in place, so moving a bank card into support is refused.
		battle.p1supportCard.add(card(battle, 4));
		battle.p1supportCard.add(card(battle, 4));
		battle.choseCard(battle.p1bankCard.get(0));
		assertTrue(device.show(), device.show().contains("At most two supporters"));
	}

	@Test
	public void retreatCostsTheCardsWithdrawInEnergyAndTheTurnGoesOn() throws Exception {
		Device device = BattleTest.battle();
		BattleScreen battle = (BattleScreen) device.screen();
		Card3D attacker = battle.p1attackCard;
		attacker.basicEnergyLoaded = 0;
		// Loaded energy one short of the withdraw cost can't retreat; exactly the cost can.
		attacker.meatEnergyLoaded = attacker.tcgeCard.withdraw - 1;
		assertFalse(attacker.canRetreat());
		attacker.meatEnergyLoaded = attacker.tcgeCard.withdraw;
		assertTrue(attacker.canRetreat());
		// retreatClicked acts on openedCard, so the attacker is opened first.
		battle.openedCard = attacker;
		battle.retreatClicked();
		// Retreating spends all loaded energy and moves the attacker to the bank, leaving no
		// attacker.
		assertEquals(0, attacker.getTotalEnergy());
		assertNull(battle.p1attackCard);
		assertTrue(battle.p1bankCard.contains(attacker));
		assertEquals(1006, battle.state);
		// With energy already given, bringing the same card back as attacker must draw nothing
		// from the deck and leave the energy flag set.
		battle.energyApplied = true;
		int deck = battle.p1cardList.size();
		device.waitSeconds(4);
		battle.choseCard(attacker);
		battle.yesPressed();
		device.waitSeconds(5);
		assertEquals(110, battle.state);
		assertEquals(attacker, battle.p1attackCard);
		assertEquals(deck, battle.p1cardList.size());
		assertTrue(battle.energyApplied);
	}

	@Test
	public void theComputersPlayedCardStandsOnceInItsDonePile() throws Exception {
		Device device = BattleTest.battle();
		BattleScreen battle = (BattleScreen) device.screen();
		// A card the computer uses must appear exactly once in its done pile.
		battle.p2useCard(new Card(battle.game.getCallback().loadCard(58), battle.p1Back, battle.p1Back), battle.p2attackCard);
		device.waitSeconds(5);
		assertEquals(1, battle.p2doneCards.stream().filter(c -> c.tcgeCard.id == 58).count());
	}

	@Test
	public void aHeroCardViewClosedAtOnceGetsNoActionOverlay() throws Exception {
		Device device = BattleTest.battle();
		BattleScreen battle = (BattleScreen) device.screen();
		battle.choseCard(battle.p1attackCard);
		battle.hideCardView();
		device.waitSeconds(1);
		// Opening and at once closing the attacker's view must leave no action overlay on the
		// stage and no listed attacks.
		assertFalse(battle.getStage().getActors().contains(battle.modalCardAction, true));
		assertTrue(battle.openCardAttacks.isEmpty());
	}

	@Test
	public void theComputersTypeFiftyKillLeavesTheDeadCardOutOfTheBank() throws Exception {
		Device device = BattleTest.battle();
		BattleScreen battle = (BattleScreen) device.screen();
		Card3D target = battle.p1attackCard;
		// An attack of type 50 with 500 damage, borrowing the computer attacker's animation, aimed
		// at the player's attacker.
		CardAttack kill = new CardAttack();
		kill.setAttackType(50);
		kill.setAttackDmg(500);
		kill.setAttackAnimation(battle.p2attackCard.tcgeCard.getAttacks().get(0).getAttackAnimation());
		battle.p2performAction(battle.p2attackCard, kill, target);
		device.waitSeconds(6);
		// The card killed by this attack must not land in the player's bank.
		assertFalse(battle.p1bankCard.contains(target));
	}
}
