/*
 * Drives the menu's missions, shop and ranking on a Device with a fresh hero, checking coins,
 * cards and decks through the game's getters. One plain adapter test needs no device. Coins are
 * compared with GameServer.START_COINS: a pack costs 100, and a 500-coin deck is refused until the
 * server has recorded a zw205 purchase.
 */
package de.belrivex.zombiewars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import de.belrivex.zombiewars.device.Device;
import de.belrivex.zombiewars.list.MissionListAdapter;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.server.GameServer;

import org.json.JSONObject;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Missions, the shop, the inventory and the ranking, from the menu. */
public class ShopTest extends OnDevice {

	@Test
	public void aPickedMissionIsAcceptedAndShown() throws Exception {
		Device device = withHero();
		tap(device, "data/newtaskback.png");
		// Picking a mission by its text closes the dialog and puts the accepted mission in place
		// of the new-mission slot.
		assertTrue(device.show(), device.press("Kill 5 any units in campaigns"));
		device.waitSeconds(1);
		assertNull(device.dialog());
		String menu = device.show();
		assertTrue(menu, menu.contains("text \"Kill units\"") && menu.contains("text \"Campaign mission\""));
		assertFalse(menu, menu.contains("New mission"));
	}

	@Test
	public void aBoughtPackOpensIntoTheHerosCards() throws Exception {
		Device device = withHero();
		tap(device, "data/shop.png");
		tap(device, "\"Packs\"");
		tap(device, "tap image");
		device.press("Buy");
		device.waitSeconds(2);
		assertEquals(GameServer.START_COINS - 100, device.game().getCoins());
		// Cards before opening are summed over their amounts, so duplicates count.
		int cards = device.game().getActiveCards().stream().mapToInt(c -> c.amount).sum();
		tap(device, "\"Mine\"");
		tap(device, "image at 460 860");
		tap(device, "data/btn_ok.png");
		device.waitSeconds(2);
		assertTrue(device.show(), device.show().contains("Find it in your inventory"));
		assertTrue(device.game().getInventory().isEmpty());
		// The pack goes straight into the hero's cards, five more, and leaves the inventory empty.
		assertEquals(cards + 5, device.game().getActiveCards().stream().mapToInt(c -> c.amount).sum());
	}

	@Test
	public void aShopDeckIsRefusedWhenShortAndBoughtFromTheDeckScreen() throws Exception {
		Device device = withHero();
		tap(device, "data/shop.png");
		tap(device, "\"Decks\"");
		tap(device, "data/cover3.png");
		device.waitSeconds(2);
		assertEquals("DeckScreen", device.screen().getClass().getSimpleName());
		tap(device, "Buy for 500 coins");
		device.press("Buy");
		device.waitSeconds(1);
		assertTrue(device.show(), device.show().contains("You don't have enough coins"));
		// The refusal adds no deck, so the hero keeps its two.
		assertEquals(2, device.game().getActiveDecks().size());
		device.press("OK");
		// Records a zw205 purchase for this session on the server, after which the same buy goes
		// through.
		Device.gameServer.answer("postBuy.php", new JSONObject().put("sessionkey", ZombieWarsApplication.getInstance().sessionkey)
				.put("json", "{\"productId\":\"zw205\"}"));
		tap(device, "Buy for 500 coins");
		device.press("Buy");
		device.waitSeconds(2);
		assertEquals(3, device.game().getActiveDecks().size());
		assertEquals(5, device.game().getCoins());
	}

	@Test
	public void theRankingListsTheBestHeroesInEachTab() throws Exception {
		Device device = withHero();
		tap(device, "data/rank.png");
		device.waitSeconds(1);
		JSONObject ask = new JSONObject().put("sessionkey", ZombieWarsApplication.getInstance().sessionkey);
		String[][] tabs = { { "XP", "xp" }, { "Cards", "rcard" }, { "PvE", "pve" }, { "PvP", "pvp" } };
		for (String[] tab : tabs) {
			// XP is the tab the ranking opens on, so it needs no tap.
			if (!tab[1].equals("xp"))
				tap(device, "\"" + tab[0] + "\"");
			// Asks the server for the same ranking and takes the first entry's name; put
			// overwrites the action on the one shared request object.
			String best = Device.gameServer.answer("ranking.php", ask.put("action", tab[1])).getJSONArray("data")
					.getJSONObject(0).getString("name");
			assertTrue(tab[0] + device.show(), device.show().contains("text \"" + best + "\""));
		}
	}

	@Test
	public void aMissionRowBoundAgainShowsOnlyItsOwnReward() {
		Context context = RuntimeEnvironment.getApplication();
		Mission coins = new Mission();
		coins.setRewardType(101);
		coins.setRewardAmount(50);
		Mission other = new Mission();
		other.setRewardType(1);
		other.setRewardAmount(2);
		MissionListAdapter adapter = new MissionListAdapter(context, Arrays.asList(coins, other), null);
		MissionListAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
		// One row holder is bound first to a reward of type 101 and then to a reward of type 1.
		// The second binding must clear the reward text rather than keep the first one's.
		adapter.onBindViewHolder(row, 0);
		assertFalse(row.mRewardView.getText().toString().isEmpty());
		adapter.onBindViewHolder(row, 1);
		assertEquals("", row.mRewardView.getText().toString());
	}
}
