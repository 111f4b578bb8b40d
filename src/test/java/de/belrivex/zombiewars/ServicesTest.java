/*
 * Checks the app's outside services through the menu of a Device. The areas are Play Games
 * achievements, leaderboards and quests fed by a server sync; store purchases that pay only after
 * BillingClient.pay marks the product; Facebook login and invites; the option sliders; help
 * navigation with the back key; and music that follows the screens. Server state is set up with
 * Device.gameServer.answer before the app is told to sync. Every check reads either the
 * Device.show() dump or the game's own getters.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.BillingClient;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;

/** Play Games, billing, Facebook, the options, help, music and the back key. */
public class ServicesTest extends OnDevice {

	@Test
	public void playGamesShowsWhatTheSyncSubmittedAndAFinishedQuestPaysItsReward() throws Exception {
		Device device = withHero();
		assertTrue(device.launcher.canGoogle());
		// A won campaign play for the active hero, sent three times, so the sync has a first win
		// and a finished three-win quest to report.
		JSONObject won = new JSONObject().put("sessionkey", ZombieWarsApplication.getInstance().sessionkey).put("action", "play")
				.put("j", new JSONObject().put("hero", device.game().getActiveHero().id).put("cp", 201).put("win", true).toString());
		for (int i = 0; i < 3; i++)
			Device.gameServer.answer("campaigns.php", won);
		// A pushed syncPlayer message makes the app fetch the new server state.
		device.push("{\"msgid\":\"syncPlayer\"}");
		// Coins are taken before the claim, so the reward is checked as a difference of 100.
		int coins = device.game().getCoins();
		tap(device, "data/rank.png");
		tap(device, "data/btn_gach.png");
		assertTrue(device.show(), device.show().contains("ach_first_win"));
		device.press("Close");
		tap(device, "data/btn_grank.png");
		assertTrue(device.show(), device.show().contains("lb_xp: "));
		device.press("Close");
		tap(device, "data/btn_quests.png");
		assertTrue(device.show(), device.show().contains("Win three campaign battles: 3/3"));
		device.press("Claim");
		device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("Congratulations!"));
		assertEquals(coins + 100, device.game().getCoins());
	}

	@Test
	public void purchasesAreUnpaidUnlessTheStorePaysThem() throws Exception {
		Device device = withHero();
		tap(device, "data/shop.png");
		tap(device, "Image at 190 318");
		// The price shown comes from the store listing.
		assertTrue(device.show(), device.show().contains("0.99 €"));
		device.press("100 coins");
		device.waitSeconds(1);
		// Without a payment the purchase grants nothing, and the coins stay at START_COINS.
		assertEquals(GameServer.START_COINS, device.game().getCoins());
		// Marks the product as paid, so the same purchase now adds 100 coins.
		BillingClient.pay("zwc100");
		tap(device, "Image at 190 318");
		device.press("100 coins");
		device.waitSeconds(1);
		assertEquals(GameServer.START_COINS + 100, device.game().getCoins());
		BillingClient.pay("zwprem");
		tap(device, "Image at 425 318");
		assertTrue(device.show(), device.show().contains("2.99 €"));
		device.press("Buy premium");
		device.waitSeconds(1);
		assertTrue(device.game().isPremium());
	}

	@Test
	public void facebookLogsInAndInvites() throws Exception {
		Device device = menu();
		device.press("Facebook");
		device.waitSeconds(1);
		// No dialog is left open after the login.
		assertNull(device.dialog());
		assertTrue(ZombieWarsApplication.getInstance().isLoggedIn());
		assertFalse(device.game().getFacebookId().isEmpty());
		tap(device, "data/btn_settings.png");
		tap(device, "Invite friends");
		assertTrue(device.show(), device.show().contains("Invitation sent."));
	}

	@Test
	public void aFacebookPlayerIsLoggedInAgainAtTheNextStart() throws Exception {
		Device device = menu();
		device.press("Facebook");
		device.waitSeconds(1);
		String id = device.game().getFacebookId();
		// A second start on the same install must reuse the saved login without showing any
		// dialog.
		Device again = menu();
		assertNull(again.show(), again.dialog());
		assertEquals(id, again.game().getFacebookId());
	}

	@Test
	public void theVolumesAreSetSavedAndRestored() throws Exception {
		Device device = menu();
		register(device, name("u"), "secret1");
		tap(device, "data/btn_settings.png");
		// Slider taps map x from 100 to 800 onto 0 to 1: (310-100)/700 = 0.3 for the sound slider
		// at y 776, and (660-100)/700 = 0.8 for the music slider at y 576.
		device.tap(310, 776);
		device.tap(660, 576);
		assertEquals(0.3f, device.game().getSoundManager().getVolume(), 0.01f);
		assertEquals(0.8f, device.game().getMusicManager().getVolume(), 0.01f);
		// A new start must read the saved volumes back into the sliders.
		Device again = menu();
		tap(again, "data/btn_settings.png");
		String options = again.show();
		assertTrue(options, options.contains("slider 0.8 from 100 to 800 at 576") && options.contains("slider 0.3 from 100 to 800 at 776"));
	}

	@Test
	public void helpShowsTopicsAndPagesAndTheBackKeyLeadsOut() throws Exception {
		Device device = menu();
		register(device, name("u"), "secret1");
		tap(device, "Image at 725 568");
		device.waitSeconds(2);
		assertEquals("HelpScreen", device.screen().getClass().getSimpleName());
		tap(device, "\"Battle\"");
		assertTrue(device.show(), device.show().contains("Each side starts with seven cards"));
		device.back();
		device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("Choose a topic"));
		device.back();
		device.waitSeconds(2);
		assertEquals("MenuScreen", device.screen().getClass().getSimpleName());
		// Back on the menu finishes the activity.
		device.back();
		assertTrue(device.launcher.isFinishing());
	}

	@Test
	public void theMusicChangesWithTheScreensAndChainsTheMenuMusic() throws Exception {
		Device device = Device.start();
		device.back();
		device.waitSeconds(1);
		// During the intro the campaign music is the current track.
		assertEquals(device.game().campaignMusic, device.game().getMusicManager().getCurrentMusic());
		device.waitSeconds(5);
		device.tap(864, 1536);
		device.waitSeconds(3);
		assertEquals(device.game().menuMusic, device.game().getMusicManager().getCurrentMusic());
		// Finishing the campaign track by hand through onCompletion switches to the menu music:
		// the chaining the test checks.
		device.game().getMusicManager().play(device.game().campaignMusic, false);
		device.game().getMusicManager().onCompletion(null);
		assertEquals(device.game().menuMusic, device.game().getMusicManager().getCurrentMusic());
	}
}
