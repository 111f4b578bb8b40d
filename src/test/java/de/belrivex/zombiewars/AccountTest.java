/*
 * Drives the app through Device against the game server. It checks the register and login dialogs,
 * the stored login on restart, hero creation and choice, what a player sync loads, the push token
 * reaching the server, and push messages that trigger syncs. Tests seed the server with accounts
 * or purchases through answer, act by typing, pressing and tapping, and then read the screen dump
 * or the game's state. menu, register, name and withHero are inherited from OnDevice.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;

/** Account, heroes, sync and push, through the register and hero dialogs and the menu. */
public class AccountTest extends OnDevice {

	private static String error(Device device) {
		// Returns the quoted text on the line after the last "dialog" line of the dump. When no
		// dialog is open the pattern does not match and the whole dump is returned, so a failed
		// assertion shows the screen.
		return device.show().replaceAll("(?s).*dialog\n  text \"([^\"]*)\".*", "$1");
	}

	@Test
	public void registerChecksNameAndPasswordThenSyncsThePlayer() throws Exception {
		String taken = name("t");
		// Seeds an account under this name, so registering it later must be refused as taken.
		Device.gameServer.answer("register.php", new JSONObject().put("username", taken).put("password", "other1"));
		Device device = menu();
		// Each invalid entry is refused with its own message, and the dialog stays open for the
		// next try.
		register(device, "abc", "secret1");
		assertEquals("The name needs at least 5 characters", error(device));
		register(device, "bad name", "secret1");
		assertEquals("Only letters, digits and _ are allowed", error(device));
		register(device, name("u"), "abc");
		assertEquals("The password needs at least 5 characters", error(device));
		register(device, taken, "secret1");
		assertEquals("This name is already taken", error(device));
		register(device, name("u"), "secret1");
		assertNull(device.dialog());
		assertTrue(ZombieWarsApplication.getInstance().isLoggedIn());
		// A new account's coins equal the server's START_COINS once the sync has run.
		assertEquals(GameServer.START_COINS, device.game().getCoins());
	}

	@Test
	public void wrongPasswordOffersToRegisterAndTheRightOneLogsIn() throws Exception {
		String name = name("u");
		Device.gameServer.answer("register.php", new JSONObject().put("username", name).put("password", "right1"));
		Device device = menu();
		device.type("namefield", name);
		device.type("passfield", "wrong1");
		// A failed login first asks whether to register under the name. Cancelling falls back to
		// the login error.
		device.press("Log in");
		assertTrue(device.show(), device.show().contains("Register with this name instead?"));
		device.press("Cancel");
		assertEquals("Invalid name or password", error(device));
		device.type("passfield", "right1");
		device.press("Log in");
		assertNull(device.dialog());
		assertTrue(ZombieWarsApplication.getInstance().isLoggedIn());
	}

	@Test
	public void theStoredAccountLogsInAtTheNextStart() throws Exception {
		String name = name("u");
		Device device = menu();
		register(device, name, "secret1");
		// Clearing the session key makes the restart log in again from the stored account instead
		// of reusing the session.
		ZombieWarsApplication.getInstance().sessionkey = null;
		device.restart();
		toMenu(device);
		// No dialog after the restart means the login form was not shown.
		assertNull(device.show(), device.dialog());
		assertEquals(name, device.launcher.getUsername());
		assertTrue(ZombieWarsApplication.getInstance().isLoggedIn());
	}

	@Test
	public void skipRegistersAGeneratedAccount() throws Exception {
		Device device = menu();
		device.press("Skip");
		// The wait gives the generated account's registration time to finish.
		device.waitSeconds(1);
		assertNull(device.dialog());
		assertTrue(device.launcher.getUsername().startsWith("temp"));
		assertTrue(ZombieWarsApplication.getInstance().isLoggedIn());
	}

	@Test
	public void heroesAreCreatedChosenAndKeptForTheNextStart() throws Exception {
		Device device = withHero();
		String first = device.game().getActiveHero().name;
		// Opens the hero panel, which offers Create hero and the existing heroes by name.
		assertTrue(device.tap(180, 380));
		device.press("Create hero");
		device.type("namefield", "ab");
		device.press("Create");
		// Hero names need 4 characters, one fewer than account names.
		assertEquals("The name needs at least 4 characters", error(device));
		device.type("namefield", first);
		device.press("Create");
		// The duplicate name is refused only after a round trip, so the test waits before reading
		// the error.
		device.waitSeconds(1);
		assertEquals("This name is already taken", error(device));
		String second = name("h");
		device.type("namefield", second);
		device.press("Create");
		device.waitSeconds(2);
		assertEquals(second, device.game().getActiveHero().name);
		// The new hero's confirmation has to be closed before the panel can be opened again.
		assertTrue(device.press("OK"));
		assertTrue(device.tap(180, 380));
		assertTrue(device.press(first));
		device.waitSeconds(1);
		assertEquals(first, device.game().getActiveHero().name);
		assertTrue(device.show().contains("text \"" + first + "\""));
		// A fresh start through menu must restore the hero chosen last, not the one created last.
		Device again = menu();
		again.waitSeconds(2);
		assertEquals(first, again.game().getActiveHero().name);
	}

	@Test
	public void syncBringsHeroesDecksCardsAndContent() throws Exception {
		Device device = withHero();
		// A fresh hero's sync brings one hero and two decks, 50 cards in the first, plus stored
		// content: pack 1, deck 3 and card 4, whose English name is Rotter.
		assertEquals(1, device.game().getHeroes().size());
		assertEquals(2, device.game().getActiveDecks().size());
		assertEquals(50, device.game().getActiveDecks().get(0).cards.size());
		assertTrue(device.game().getActiveCards().size() > 10);
		assertNotNull(device.launcher.loadPack(1L));
		assertNotNull(device.launcher.loadDeck(3L));
		assertEquals("Rotter", device.launcher.loadCard(4).getName("en"));
	}

	@Test
	public void pushTokenReachesTheServerAndPushesSync() throws Exception {
		Device device = menu();
		register(device, name("u"), "secret1");
		// Gives the token time to be sent to the server after login.
		device.waitSeconds(6);
		JSONObject key = new JSONObject().put("sessionkey", ZombieWarsApplication.getInstance().sessionkey);
		assertEquals(FirebaseMessaging.getInstance().getToken(), Device.gameServer.pushToken(key));
		// Queues a purchase with productId zwc100 for this session, so the sync pushed next must
		// add 100 coins.
		Device.gameServer.answer("postBuy.php", key.put("json", "{\"productId\":\"zwc100\"}"));
		device.push("{\"msgid\":\"syncPlayer\"}");
		assertEquals(GameServer.START_COINS + 100, device.game().getCoins());
		// Emptying the card cache means card 4 is found again only after the contentUpdate push
		// reloads content.
		ZombieWarsApplication.getInstance().cards.clear();
		device.push("{\"msgid\":\"contentUpdate\",\"serverid\":1}");
		assertNotNull(device.launcher.loadCard(4));
	}

	@Test
	public void aNetworkErrorOffersToSendTheRequestAgain() throws Exception {
		Device device = menu();
		register(device, name("u"), "secret1");
		String endpoint = Device.gameServer.endpoint();
		// With the server stopped, the push's request fails and shows the error dialog.
		Device.gameServer.stop();
		ZombieWarsApplication.getInstance().cards.clear();
		device.push("{\"msgid\":\"contentUpdate\",\"serverid\":1}");
		assertTrue(device.show(), device.show().contains("Network error"));
		// Restarts the server on the old endpoint's port, taken as the digits after the last colon
		// that precede a slash: "…:8080/…" gives 8080.
		Device.gameServer = GameServer.start(Integer.parseInt(endpoint.replaceAll(".*:(\\d+)/.*", "$1")));
		// OK on the error dialog sends the same request again, this time to the restarted server.
		device.press("OK");
		assertNull(device.dialog());
		assertNotNull(device.launcher.loadCard(4));
	}
}
