/*
 * Plays PvP matches between the app on a Device and an Opponent that posts the game's own message
 * strings to the game server's relay.php. The tests cover matchmaking, the host election, the hero
 * exchange, the first moves and the ways a match ends. Opponent.call is the single HTTP path:
 * join, send, poll and leave each post a JSON body with the action, the opponent's id and an
 * optional message. until mixes real sleeps with device frames, because the relay answers in real
 * time while the game only advances when frames run.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.listener.messages.MessageFactory;
import de.belrivex.zombiewars.listener.messages.PickNewAttacker;
import de.belrivex.zombiewars.listener.messages.PickNumber;
import de.belrivex.zombiewars.listener.messages.PvpMessage;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.BattleScreen;
import de.belrivex.zombiewars.screens.PvpScreen;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.server.GameServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** A PvP match between the device and another player who speaks the game's messages through the relay. */
public class PvpTest extends OnDevice {

	/** The other player, at the relay as the multiplayer service puts it there. */
	static class Opponent {
		/**
		 * Unique per opponent, so the relay keeps this player's messages apart from those of other
		 * tests.
		 */
		final String id = name("bot");
		/**
		 * Everything polled so far, in order of arrival; poll appends and never clears, so index 0
		 * is the first message the device sent.
		 */
		final List<PvpMessage> received = new ArrayList<PvpMessage>();

		JSONObject call(String action, String msg) throws Exception {
			// Opens a fresh connection per call and writes the body before reading the answer;
			// getInputStream throws on an HTTP error status, which fails the test.
			HttpURLConnection c = (HttpURLConnection) new URL(Device.gameServer.endpoint() + "relay.php").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				// msg may be null, and org.json drops a key put with a null value, so join, poll
				// and leave send no msg field.
				os.write(new JSONObject().put("action", action).put("player", id).put("msg", msg).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = c.getInputStream()) {
				return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			}
		}

		void send(PvpMessage message) throws Exception {
			call("send", message.toString());
		}

		List<PvpMessage> poll() throws Exception {
			// Every poll answer must carry a messages array; each string in it is parsed with the
			// same factory the game uses.
			JSONArray messages = call("poll", null).getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++)
				received.add(MessageFactory.createMessage(messages.getString(i)));
			return received;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Lets the device run, in real time too (the relay is polled in real time), until the condition holds. */
	static void until(Device device, Condition condition) throws Exception {
		// At most 400 rounds of 20 ms sleep plus one frame each, roughly eight seconds of wall
		// time, before the final check decides.
		for (int i = 0; i < 400 && !condition.holds(); i++) {
			Thread.sleep(20);
			device.frame();
		}
		// The condition is checked once more, so one that turned true on the very last frame still
		// passes.
		assertTrue(condition.holds());
	}

	/** A rare with its fields at their default values, but for its id, type and name. */
	static TcgeCard plainRare() {
		TcgeCard rare = new TcgeCard();
		// 777 is the id the match test later looks up through loadCard, to see that the received
		// rare was stored on the device.
		rare.id = 777;
		rare.cardType = 9;
		rare.front = "c777.png";
		rare.setName("en", "Plain rare");
		CardAttack attack = new CardAttack();
		attack.setId(7771L);
		rare.addAttack(attack);
		return rare;
	}

	@Test
	public void aMatchIsMadePlayedAndWonWhenTheOtherPlayerLeaves() throws Exception {
		Device device = withHero();
		Opponent other = new Opponent();
		// The opponent is already waiting at the relay before the device asks for a match.
		other.call("join", null);
		tap(device, "Image at 725 418");
		// The device has a processor only once a match has been made.
		until(device, () -> device.game().getProcessor() != null);
		// By the election rules shown in MessageProcessorTest, the side that receives the lower
		// number becomes host, so answering with -1 makes the device host, as asserted further
		// down.
		other.send(new PickNumber(-1));
		device.waitSeconds(3);
		assertEquals("PvpSelectScreen", device.screen().getClass().getSimpleName());
		other.send(new HeroIntroduction("Rival", 3, 2, 1, 999L, Collections.singletonList(plainRare())));
		// Waits until the rare from the introduction is stored where loadCard can find it.
		until(device, () -> device.launcher.loadCard(777) != null);
		device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("Rival"));
		assertNotNull(device.launcher.loadCard(777));
		tap(device, "data/cover.png");
		device.waitSeconds(8);
		assertEquals("PvpScreen", device.screen().getClass().getSimpleName());
		assertTrue(device.game().getProcessor().isHost());
		assertTrue(device.show(), BattleTest.card(device, "p1cardHand", BattleTest.UNITS));
		tap(device, "data/btn_ok.png at 896 1408");
		// Polls the relay every round until the newest message the device sent is its attacker
		// pick.
		until(device, () -> other.poll().get(other.received.size() - 1) instanceof PickNewAttacker);
		List<PvpMessage> received = other.received;
		assertTrue(received.toString(), received.get(0) instanceof PickNumber);
		assertTrue(received.toString(), received.get(1) instanceof HeroIntroduction);
		assertTrue(received.toString(), received.get(received.size() - 1) instanceof PickNewAttacker);
		// The other player's attacker from the hand ends the setup's wait; one picked in the game doesn't end the turn's wait.
		Field p1attack = BattleScreen.class.getDeclaredField("p1attackCard");
		// Private BattleScreen fields read by reflection: p1attackCard holds the device's attacker
		// and p2attackCard the opponent's.
		Field p2attack = BattleScreen.class.getDeclaredField("p2attackCard");
		p1attack.setAccessible(true);
		p2attack.setAccessible(true);
		Card3D own = (Card3D) p1attack.get(device.screen());
		other.send(new PickNewAttacker(own, true, false, false));
		// The setup's wait is over once the state leaves 999.
		until(device, () -> BattleTest.state(device) != 999);
		// Calls the private waitFor(100) directly to put the screen into the in-game wait that a
		// second pick must not end.
		Method waitFor = PvpScreen.class.getDeclaredMethod("waitFor", int.class);
		waitFor.setAccessible(true);
		waitFor.invoke(device.screen(), 100);
		// Remembers the opponent's attacker, so the wait below notices when the second pick has
		// been applied.
		Object before = p2attack.get(device.screen());
		other.send(new PickNewAttacker(own, true, false, false));
		until(device, () -> p2attack.get(device.screen()) != before);
		device.waitSeconds(1);
		assertEquals(999, BattleTest.state(device));
		// Leaving ends the match as a win for the device: the fresh hero from withHero ends with
		// exactly 60 xp and 40 coins above the start amount.
		other.call("leave", null);
		until(device, () -> device.game().getScreen().getClass().getSimpleName().equals("MenuScreen"));
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertEquals(60, device.game().getActiveHero().xp);
		assertEquals(GameServer.START_COINS + 40, device.game().getCoins());
	}

	@Test
	public void aSecondTapWaitsForTheSameMatchAndAMatchLeftOnItsSelectScreenEnds() throws Exception {
		Device device = withHero();
		tap(device, "Image at 725 418");
		tap(device, "Image at 725 418");
		// Fifty frames of 20 ms with nobody at the relay: two taps must not leave a processor
		// behind.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			device.frame();
		}
		assertNull(device.game().getProcessor());
		Opponent other = new Opponent();
		other.call("join", null);
		until(device, () -> device.game().getProcessor() != null);
		other.send(new PickNumber(-1));
		device.waitSeconds(3);
		assertEquals("PvpSelectScreen", device.screen().getClass().getSimpleName());
		// Back on the select screen leaves the match, so the processor is gone afterwards.
		device.back();
		device.waitSeconds(3);
		assertNull(device.game().getProcessor());
		// Closes a dialog if one is shown; the result is not asserted. The hero is then picked
		// through the portrait's dialog to show the menu works again.
		device.press("OK");
		assertTrue(device.show(), device.tap(180, 380));
		assertTrue(device.show(), device.press(device.game().getActiveHero().name));
		device.waitSeconds(3);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
	}

	@Test
	public void aLeaveThatComesWithTheMatchEndsIt() throws Exception {
		Device device = withHero();
		tap(device, "Image at 725 418");
		Opponent other = new Opponent();
		other.call("join", null);
		// Size of the main looper's queue before the relay events. The loop below waits for two
		// more posted messages without running a single frame.
		int queued = ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
		// The opponent polls until the relay reports the match ready, then leaves at once.
		for (int i = 0; i < 400 && !other.call("poll", null).getBoolean("ready"); i++)
			Thread.sleep(20);
		other.call("leave", null);
		// No frame runs until the device has heard of both the match and the leave.
		for (int i = 0; i < 400 && ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize() < queued + 2; i++)
			Thread.sleep(20);
		// Frames run only now, with both the match and the leave already queued.
		device.waitSeconds(4);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		assertNull(device.game().getProcessor());
	}

	@Test
	public void aQuickMatchIsLeftWhenTheAppCloses() throws Exception {
		Device device = withHero();
		tap(device, "Image at 725 418");
		// The app restarts while its search is pending; after the restart every dialog is closed
		// with OK until none is left.
		device.restart();
		toMenu(device);
		while (device.press("OK"))
			device.waitSeconds(1);
		tap(device, "Image at 725 418");
		Opponent other = new Opponent();
		other.call("join", null);
		// The new search pairs with the opponent only if the search from before the restart was
		// given up when the app closed.
		until(device, () -> other.call("poll", null).getBoolean("ready"));
	}
}
